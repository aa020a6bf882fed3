package com.dalriren.unity.delegate;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int app_delegate_mark = 2131689502;

    private string() {
    }
  }
}
