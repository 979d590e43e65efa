/*
 * Contract for a host that starts the RN engine and exposes its current CollegeRNFragment.
 */
package com.valmevio.collegernimpl.kit.interfaces;

import com.valmevio.collegernimpl.kit.fragments.CollegeRNFragment;

public interface IRNCollegeContainer {

    void loadEngine();

    CollegeRNFragment getCurrentRNFragment();
}
