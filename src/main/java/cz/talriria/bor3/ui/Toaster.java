package cz.talriria.bor3.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cz.talriria.bor3.BorApplication;

/**
 * Zobrazi toast v hlavnej threade
 */
public class Toaster
{
  private static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

  public static void Toast( final String text )
  {
    // Callable from any thread. The work is posted to this activity's UI thread, where the toast
    // is created and shown.
    Activity act = BorApplication.getInstance().getActivity();

    // toast sa da zobrazit aj z inej ako ui thread
    class RunnableToast implements Runnable
    {
      public int    show_duration;
      public String show_text;

      public RunnableToast( String text, int duration )
      {
        show_text     = text;
        show_duration = duration;
      }
      @Override
      public void run()
      {
        // Uses the application context, so the toast does not hold a reference to the activity.
        Context c = BorApplication.getInstance().getApplicationContext();
        Toast toast = Toast.makeText( c, show_text, show_duration );
        toast.show();
      }
    }
    // prehodime ho do UI threadu
    act.runOnUiThread( new RunnableToast( text, LENGTH_SHORT ) );
  }
}
