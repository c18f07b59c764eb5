package net.fennora.carman.navi.driver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.driver.bean.DriverData;

/**
 * The page that sets home (argument "type" 0) or company (1): point picking on a map of its own;
 * saving goes back out of it.
 */
public class FragmentSettingDestination extends Fragment {
    private NewMapView mapView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new NewMapView(requireActivity());
        DriverData data = new DriverData();
        data.setOrderId(getArguments() == null ? 0 : getArguments().getInt("type"));
        mapView.replaceDriver(2, data);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
