/*
 * Static configuration: a config-server URL chooser driven by the shared static fields urlFromNet
 * and urlTryCount, a DES string decoder with its key text, a fixed store link and three action
 * name strings.
 */
package com.dratavik;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Config {
    public static String urlFromNet = null;
    public static int urlTryCount = 0;

    public static String getHttpServer(Context context) {
        String ret;
        // A non-null urlFromNet always wins, so the rotation below applies only while it is null.
        if (urlFromNet != null)
            return urlFromNet;

        // rotate between the configured servers on each retry
        int tryCount = urlTryCount % 3;
        // Example: urlTryCount 4 gives remainder 1 and the second address, while counts 0, 2, 3
        // and 5 all give the first host, because remainders 0 and 2 pick the same URL.
        if (0 == tryCount) {
            ret = "https://conf-api.example/yyl/public/conf/";
        } else if (1 == tryCount) {
            ret = "https://203.0.113.10/yyl/public/conf/";
        } else {
            ret = "https://conf-api.example/yyl/public/conf/";
        }

        return ret;
    }


    public static String AAA = "Na9QyMpBvIqml1sBcMuuJ/2BbXq0Ym2AS/m7h2Lc/siiPKQS53HLMGja+7HRpp+CdDKrrTwlngI=\n";
    public static String BBB = "123DzrjQvMgrDlAr5zzrjQvMgenrkqfArgrDl5+KJpB+DzrjQvMgArDzrjo8W4nmrzrjQvMgvMySojy\n";

    private static String decryptStr(Context context, String cryptStr) {
        try {
            // DESKeySpec keeps only the first eight bytes of BBB's UTF-8 form as the key.
            DESKeySpec dks = new DESKeySpec(BBB.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            byte[] bytes = Base64.decode(cryptStr, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey);
            byte[] doFinal = cipher.doFinal(bytes);
            // The decrypted bytes are turned into text with the platform default charset.
            String s = new String(doFinal);

            return s;
        } catch (Exception e) {
            Log.e("Config", e.getLocalizedMessage());
            Log.e("Config", e.getMessage());
        }

        // On any failure the input comes back unchanged, so callers receive the Base64 text
        // instead of an exception.
        return cryptStr;
    }

    public static String DEFAULT_HOT_APP_URL = "https://play.google.com/store/apps/details?id=com.pixelgame.SuperAdventurer2";


    public static String ACTION_USER_CHANGE = "com.paivpn.userinfo.changed";
    public static String ACTION_SERVERS_CHANGE = "com.paivpn.servers.changed";
    public static String ACTION_START_LOAD_URL = "com.paivpn.start.load.hotapp";

}
