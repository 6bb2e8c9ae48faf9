// Stand-in for the Firebase JobDispatcher's JobParameters: the job scheduler's driver needs the
// Google Play services app, which is not on these machines.
// What a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    String getService();

    String getTag();

    Bundle getExtras();
}
