// Stand-in for the game's native engine: takes the log lines that NativeLoggerAdapter writes to
// it. See README.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brararia.sige.logger.NativeLoggerAdapter")
public class ShadowNativeLoggerAdapter {
    @Implementation
    protected static void writeLog(int aType, String aMessage) {
        Engine.call("writeLog", aType, aMessage);
    }
}
