package com.belnetix.livebox.entity;

/**
 * Gson target for the data of Live/V1/getActivityInfo (HttpLive, method 2). Nothing reads its
 * fields yet, so it declares none; Gson skips every key of the reply.
 */
public class ActivityEntity {
}
