package cz.talriria.android.gui;

public final class R
{
  public static final class xml
  {
    public static final int paths = 0x7f040001;
  }
}
