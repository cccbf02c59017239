/*
 * Support-library Fragment with no members of its own, extended by AirkissFragment and
 * BrowserFragment.
 */
package com.evteza.lights.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
