package com.zenvarex.lynkco.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Base fragment: inflates viewId() and hands the view to viewInit, keeps a subscription bag that
 * is cleared on stop, and reports Wi-Fi connect and lose events while its view exists.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    private CompositeDisposable disposableBag = null;
    private ConnectivityManager.NetworkCallback mWifiNetworkCallback = null;

    /**
     * @return the layout inflated as this fragment's view
     */
    public abstract int viewId();

    /**
     * Called once per created view, right after inflation, to look up and set up its children.
     */
    public abstract void viewInit(View view);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disposableBag = new CompositeDisposable();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(viewId(), container, false);
        viewInit(view);
        return view;
    }

    /**
     * The Wi-Fi listener lives with the view, because the hook's overrides redraw views.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerWifiStateListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear() cancels the current subscriptions but leaves the bag usable after a restart.
        disposableBag.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterWifiStateListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposableBag.dispose();
        // As in BaseActivity, subscriptions may only be added between onCreate and onDestroy.
        disposableBag = null;
    }

    protected void addToBag(Disposable disposable) {
        disposableBag.add(disposable);
    }

    /**
     * The same request BaseActivity makes: any Wi-Fi network, trusted or not, with no timeout, so
     * it reports connects and losses until the view is destroyed.
     */
    @SuppressLint("MissingPermission")
    private void registerWifiStateListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || null != mWifiNetworkCallback) return;
        ConnectivityManager connectivityManager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) return;

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        mWifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                Log.i(TAG, "wifi connection available");
                // Not necessarily delivered on the main thread.
                onWifiStateChanged(true);
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                Log.i(TAG, "wifi connection lost");
                onWifiStateChanged(false);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.i(TAG, "wifi connection unavailable");
            }
        };

        connectivityManager.requestNetwork(networkRequest, mWifiNetworkCallback);
    }

    private void unregisterWifiStateListener() {
        if (null == mWifiNetworkCallback) return;
        ConnectivityManager connectivityManager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            connectivityManager.unregisterNetworkCallback(mWifiNetworkCallback);
        }
        mWifiNetworkCallback = null;
    }

    /**
     * Subclass hook for Wi-Fi connect and lose events. Overrides that touch views should not
     * assume they are on the main thread.
     */
    protected void onWifiStateChanged(boolean isWifiConnected) {

    }
}
