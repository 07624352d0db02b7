/*
 * Stand-in for the error-reporting client's Android entry point (obfuscated name kept); it hands on
 * to rollbar-java.
 */
package b.b.a;

import android.content.Context;

import com.rollbar.notifier.Rollbar;
import com.rollbar.notifier.config.ConfigBuilder;

public class b_2 {
    public static Rollbar a(Context context, String accessToken, String environment) {
        return Rollbar.init(ConfigBuilder.withAccessToken(accessToken).environment(environment).build());
    }
}
