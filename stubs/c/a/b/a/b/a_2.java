// Stand-in for an obfuscated class of the ad SDK that no package serves; the ad service is not
// rebuilt. A binder interface (IObjectWrapper) that l1 returns.
package c.a.b.a.b;

import android.os.IInterface;

public interface a_2 extends IInterface {
}
