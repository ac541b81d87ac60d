// Stand-in for the base Application class of the Unity host app that the external-storage
// plug-in's application extends: a plain Application.
package base;

import android.app.Application;

public class BaseApplication extends Application {
}
