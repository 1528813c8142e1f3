/*
 * Shows a share prompt whose four buttons each pass a state value, the current time and a flag to
 * the host through IRateShareInviteActivity.saveState, then finish the host activity. The
 * functional button alone also calls inviteByMail with "Share" between those two steps.
 * setInterface has to be called before any tap, because every handler calls through
 * mIRateShareInviteActivity.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.IdRes;
import res.LayoutRes;

public class ShareFragment extends BaseScreen {

    private String TAG = ShareFragment.class.getCanonicalName();

    private IRateShareInviteActivity mIRateShareInviteActivity;

    /**
     * The screen id is the class's canonical name and the type is R_SH_IN_SHARE.
     */
    public ShareFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.R_SH_IN_SHARE);
    }

    public void setInterface(IRateShareInviteActivity in) {
        mIRateShareInviteActivity = in;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.screen_share_fragment, container, false);

        view.findViewById(IdRes.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the state before the invite call and before finishing, so it is recorded
                // even though the activity closes right after.
                mIRateShareInviteActivity.saveState((short)2, System.currentTimeMillis(), false);

                inviteByMail(getContext(), "Share");

                getActivity().finish();
            }
        });


        view.findViewById(IdRes.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and later both record 1 with true, while share and no-thanks record 2 with
                // false.
                mIRateShareInviteActivity.saveState((short)1, System.currentTimeMillis(), true);

                getActivity().finish();
            }
        });

        view.findViewById(IdRes.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIRateShareInviteActivity.saveState((short)1, System.currentTimeMillis(), true);

                getActivity().finish();
            }
        });

        view.findViewById(IdRes.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIRateShareInviteActivity.saveState((short)2, System.currentTimeMillis(), false);

                getActivity().finish();
            }
        });

        return view;
    }
}
