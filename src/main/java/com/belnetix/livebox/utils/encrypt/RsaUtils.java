/*
 * RSA helpers built on the standard Java security APIs: generating a key pair, encrypting with a
 * public or private key, and decrypting with a private key. Both encrypt methods take the key as
 * Base64 text bytes and return Base64 text. decryptByPrivateKey instead takes raw PKCS#8 key bytes
 * and raw ciphertext, so an encrypt result must be Base64-decoded before it is passed back in.
 * Every cipher uses the same ECB/PKCS#1 transformation and encrypts in a single doFinal call.
 */
package com.belnetix.livebox.utils.encrypt;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

//RSA加密解密
public class RsaUtils {
	public static final String RSA = "RSA";//非对称加密密钥算法
	public static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";//加密填充方式
	public static final int DEFAULT_KEY_SIZE = 2048;//秘钥默认长度
	public static final byte[] DEFAULT_SPLIT = "#PART#".getBytes();  //当要加密的内容超过bufferSize，则采用partSplit进行分块加密
	/**
	 * PKCS#1 v1.5 padding uses 11 bytes, so a 2048-bit key fits 2048 / 8 − 11 = 245 bytes of
	 * plaintext per block.
	 */
	public static final int DEFAULT_BUFFERSIZE = (DEFAULT_KEY_SIZE / 8) - 11;//当前秘钥支持加密的最大字节数
	
    //随机生成RSA密钥对
    public static KeyPair generateRSAKeyPair(int keyLength) {
        // Stays null when the provider has no RSA, so callers must check for null.
        KeyPair kp = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA);
            // An unsupported key length throws InvalidParameterException, which is unchecked and
            // is not caught here.
            kpg.initialize(keyLength);
            kp = kpg.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return kp;
    }

	//公钥加密
    public static String encryptByPublicKey(byte[] data, byte[] publicKey)
        throws Exception {
    	//对公钥进行Base64解码
    	byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
    	//取公钥
    	X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);

        // 对数据加密
        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // The data goes through one doFinal with no chunking, so input longer than the key allows,
        // such as more than 245 bytes for a 2048-bit key, throws.
        byte[] dataEncode = cipher.doFinal(data);
        // Base64.DEFAULT breaks lines every 76 characters and adds a trailing newline, so the
        // result may contain line breaks.
        return new String(Base64.encode(dataEncode, Base64.DEFAULT));
    }

	//私钥加密
    public static String encryptByPrivateKey(byte[] data, byte[] privateKey)
        throws Exception {
    	//对私钥进行Base64解码
		byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
    	//取私钥
    	PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8KeySpec);

        // 对数据加密
        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, privKey);

        byte[] dataEncode = cipher.doFinal(data);
        return new String(Base64.encode(dataEncode, Base64.DEFAULT));
    }

    //使用私钥解密
    public static byte[] decryptByPrivateKey(byte[] data, byte[] privateKey)
            throws Exception {
        // Unlike encryptByPrivateKey, the key here is not Base64-decoded and must already be
        // DER-encoded PKCS#8 bytes.
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = KeyFactory.getInstance(RSA);
        PrivateKey privKey = keyFactory.generatePrivate(pkcs8KeySpec);

        Cipher cipher = Cipher.getInstance(ECB_PKCS1_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, privKey);
        byte[] decryptData = cipher.doFinal(data);
        return decryptData;
    }
}
