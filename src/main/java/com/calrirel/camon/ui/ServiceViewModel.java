/*
 * Holds a single ServiceConnection and exposes the bound stream service as LiveData, so observers
 * get the IStreamService proxy on connect and null on disconnect. Because the ViewModel outlives
 * configuration changes, the same connection object serves both bind and unbind.
 */
package com.calrirel.camon.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.calrirel.camon.services.IStreamService;

public class ServiceViewModel extends ViewModel
{
  private final String TAG = getClass().getSimpleName();

  private final MutableLiveData<IStreamService> mService = new MutableLiveData<>();
  private ServiceConnection mConnection;

  public ServiceConnection getServiceConnection()
  {
    if (mConnection == null) {
      mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
          // Wraps the raw binder in the AIDL proxy; setValue is allowed here because
          // ServiceConnection callbacks arrive on the main thread.
          mService.setValue(IStreamService.Stub.asInterface(service));
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
          mService.setValue(null);
        }
      };
    }
    return mConnection;
  }

  public LiveData<IStreamService> getService()
  {
    // Creates the connection if needed, so the LiveData has a producer before anything binds.
    getServiceConnection();
    return mService;
  }
}
