// Stand-in for GCM's TaskParams (play-services-gcm is not served here): the type onRunTask takes; no scheduler
// exists to fill one in.
package com.google.android.gms.gcm;

public class TaskParams {
}
