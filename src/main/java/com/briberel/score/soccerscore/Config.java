/*
 * Defines the service domain and the HTTPS web root built from it.
 */
package com.briberel.score.soccerscore;

/**
 * 環境ごとの設定
 */
public class Config {
    /**　ドメイン名 */
    public final static String DOMAIN = "scorebook.example";
    public final static String WWW_ROOT = "https://" + DOMAIN + "/";
}
