package aboutweb.net.editbackground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

public class SplashScreen extends Activity {

    /** Duration of wait **/
    protected int splashTime = 2000;
    private Thread splashThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash_screen);

        // Create a thread to show the image until either the splash time is elapsed
        // or an user input
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait() must hold the monitor of this thread object. onTouchEvent locks the
                    // same object, so its notifyAll ends the wait early.
                    synchronized (this) {
                        // Wait for event or splash time
                        wait(splashTime);
                    }

                } catch (InterruptedException ex) {
                } finally  {
                    // The finally block runs after a timeout, a touch or an interrupt, and always
                    // from this background thread. A screen left by back, or destroyed by a
                    // rotation that started a new wait, opens nothing.
                    if (isFinishing() || isDestroyed()) return;
                    finish();

                    // after, send to Start_Up class
                    Intent i = new Intent();
                    i.setClass(SplashScreen.this, Start_Up.class);
                    startActivity(i);

                    try {
                        // This keeps the thread alive for another splashTime ms after Start_Up is
                        // started.
                        sleep(splashTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        splashThread.start();

    }

    /**
     * Every touch is consumed, but only ACTION_DOWN wakes the waiting thread.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the MotionEvent is a finger touch
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Return the thread to finish event, forwarding to Start_Up
            synchronized (splashThread) {
                splashThread.notifyAll();
            }
        }
        return true;
    }
}
