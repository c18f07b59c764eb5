/*
 * Shows the permission guide layout. When MainActivity hosts it, a tap on the start button calls
 * MainActivity.onPermissionStartClick, which records that the guide was seen and starts the
 * permission chain; under any other host the tap does nothing.
 */
package com.pelriria.sqzx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class PermissionGuideFragment  extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 可根据自定义需求，写入不同的layout。
        return inflater.inflate(R.layout.fragment_permission_guide, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button gets the guide_permission_button_bg_invalid background when the view is
        // created, and nothing here changes it later.
        view.findViewById(R.id.bt_start).setBackgroundResource(R.drawable.guide_permission_button_bg_invalid);

        view.findViewById(R.id.bt_start).setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onPermissionStartClick();
            }
        });
    }
}
