/*
 * Keeps the Application object in a static field so code without a context of its own can reach
 * one.
 */
package norrovel.com;

import android.app.Application;
import android.content.Context;

/**
 * The application, which hands its context to the parts that have no caller's context.
 */
public class App extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }

    static Context getContext()
    {
        return context;
    }
}
