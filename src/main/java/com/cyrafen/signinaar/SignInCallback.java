package com.cyrafen.signinaar;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Google 或 Facebook 登录回调
 */
public interface SignInCallback {
    /**
     * @param account       谷歌登录帐号
     * @param errorMessage  登录运行时错误信息
     */
    void OnGoogleSignIn(GoogleSignInAccount account, String errorMessage);

    /**
     * @param token         Facebook 登录令牌
     * @param errorMessage  登录运行时错误信息
     */
    void OnFacebookSignIn(AccessToken token, String errorMessage);
}
