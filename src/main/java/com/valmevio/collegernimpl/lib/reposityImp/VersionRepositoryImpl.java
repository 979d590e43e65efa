/*
 * Version repository whose getVersion and getTest both always return 0.
 */
package com.valmevio.collegernimpl.lib.reposityImp;

import com.valmevio.rn.interafce.IVersionRepository;

public class VersionRepositoryImpl implements IVersionRepository {
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public int getTest() {
        return 0;
    }
}
