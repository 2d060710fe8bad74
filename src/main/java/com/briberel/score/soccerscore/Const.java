/*
 * Collects service endpoint and page URLs; the v1 service, webview, base API and help entries are
 * built on Config.WWW_ROOT, so changing Config.DOMAIN moves them, while the FAQ and how-to pages
 * are spelled out in full.
 */
package com.briberel.score.soccerscore;

public class Const {
    public static final String DEVELOP_DOMAIN = Config.WWW_ROOT + "service/v1/";
    public static final String DEVELOP_DOMAIN_WEBVIEW = Config.WWW_ROOT + "service/webview/";
    public static final String DEVELOP_DOMAIN_BASE = Config.WWW_ROOT + "api/001/";
    public static final String URL_PROBLEM = "http://scorebook.example/ja/faq/";
    public static final String URL_HOW_TO = "http://scorebook.example/ja/howto/6.html";
    public static final String URL_HELP = Config.WWW_ROOT + "inapp/help.php";
    public static final String URL_HOW_TO_DO = "http://scorebook.example/ja/howto/soccer";
    public static final String URL_HOW_TO_SCORE = "http://scorebook.example/ja/howto/6.html";
}
