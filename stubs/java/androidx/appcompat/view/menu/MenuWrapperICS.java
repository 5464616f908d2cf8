/* Stand-in for appcompat's MenuWrapperICS (a platform menu here): only the members the app's code names, for paths no job reaches. */
package h;

import android.content.Context;

import com.android.internal.view.menu.MenuBuilder;

public class B_2 extends MenuBuilder {
    public B_2(Context context, m_2 menu) {
        super(context);
    }
}
