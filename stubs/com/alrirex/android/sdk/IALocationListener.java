// Stand-in for the AlriRex positioning SDK, a positioning service that is not served here: hears
// the locations and the status that the SDK reports.
package com.alrirex.android.sdk;

import android.os.Bundle;

public interface IALocationListener {

    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
