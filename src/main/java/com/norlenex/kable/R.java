package com.norlenex.kable;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int androidx_startup = 0x7f11001c;
  }
}
