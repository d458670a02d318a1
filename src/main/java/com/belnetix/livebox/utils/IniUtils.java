/*
 * Keeps a server address in a Java properties file on external storage at etah/livebox/config.ini.
 * check() reports one of three states (storage not mounted, file absent, file present), and both
 * public methods branch on it. loadIni and saveProperties do the raw read and a whole-file
 * rewrite. setServerAddress only adds the key when it is missing, so it never replaces an address
 * already stored.
 */
package com.belnetix.livebox.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 本地ini文件操作
 */

public class IniUtils {
  /**
   * These paths are computed once, when the object is built, so a later change of the storage root
   * is not seen by this instance.
   */
  private File sdPath = Environment.getExternalStorageDirectory();
  private String appPath = sdPath.toString() + "/etah/livebox";
  private String configPath = sdPath.toString() + "/etah/livebox/config.ini";

  public static final String KEY_SERVER_ADDRESS = "server_address";

  /**
   * 读ini文件
   * @param path ini文件路径
   * @return property
   * @throws IOException
   */
  private Properties loadIni(String path) throws IOException {
    Properties properties = new Properties();
    FileInputStream fileInputStream = new FileInputStream(path);
    try {
      properties.load(fileInputStream);
    } finally {
      fileInputStream.close();
    }
    return properties;
  }

  /**
   * 写ini文件
   * @param path ini文件路径
   * @param properties property
   * @throws IOException
   */
  private void saveProperties(String path, Properties properties) throws IOException {
    // Passing false truncates the file, so store() rewrites every key, not just the changed one.
    FileOutputStream outputstream = new FileOutputStream(path, false);
    try {
      properties.store(outputstream, "");
    } finally {
      outputstream.close();
    }
  }

  public void setServerAddress(String serverAddress) {
    // State 0: create the folder and an empty file, load the empty properties, add the key and
    // save. If mkdirs or createNewFile fails, nothing is written.
    if (check() == 0) {
      if (new File(appPath).exists() || new File(appPath).mkdirs()) {
        if (!new File(configPath).exists()) {
          try {
            if (new File(configPath).createNewFile()) {
              Properties properties = loadIni(configPath);
              properties.put(KEY_SERVER_ADDRESS, serverAddress);
              saveProperties(configPath, properties);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else if (check() == 1) {
      try {
        Properties properties = loadIni(configPath);
        if (properties.getProperty(KEY_SERVER_ADDRESS) == null) {
          properties.put(KEY_SERVER_ADDRESS, serverAddress);
          saveProperties(configPath, properties);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public String getServerAddress() {
    if (check() == 1) {
      try {
        // Returns an empty string when the key is absent, the file is missing, storage is
        // unmounted or reading fails.
        return loadIni(configPath).getProperty(KEY_SERVER_ADDRESS, "");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  /**
   *
   * @return -1: no external storage for read/write; 0: exists external storage
   * but ini file not exists; 1: ini file exists
   */
  private int check() {
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      return !new File(configPath).exists() ? 0 : 1;
    } else return -1;
  }
}
