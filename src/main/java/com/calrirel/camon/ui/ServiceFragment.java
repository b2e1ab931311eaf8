/*
 * Keeps a stream service handle and its service connection in a fragment retained across activity
 * reconfiguration, so both survive while the activity is recreated. Callers store the two values
 * with the setters and read them back later.
 */
package com.calrirel.camon.ui;

import android.content.ServiceConnection;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.calrirel.camon.services.IStreamService;

public class ServiceFragment extends Fragment {
    /**
     * Stays null until setStreamService is called; this class never binds or unbinds the service
     * itself.
     */
    private IStreamService mService;
    private ServiceConnection mConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain this fragment across Activity reconfiguration
        setRetainInstance(true);
    }

    public void setServiceConnection(ServiceConnection connection)
    { mConnection = connection; }

    public ServiceConnection getServiceConnection()
    { return  mConnection; }

    public void setStreamService(IStreamService service)
    { mService = service; }

    public IStreamService getStreamService()
    { return mService; }
}
