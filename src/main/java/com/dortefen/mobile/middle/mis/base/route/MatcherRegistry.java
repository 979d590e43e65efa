/*
 * Fixed static lists shared by every request: three route matchers tried in list order and one
 * provider matcher. Both getters return the same list objects each time. Lists from Arrays.asList
 * and singletonList cannot change size, so adding a matcher means editing these declarations
 * rather than calling add.
 */
package com.dortefen.mobile.middle.mis.base.route;

import com.dortefen.mobile.middle.mis.base.route.matcher.AbsMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.AbsProviderMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.DirectMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.ImplicitMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.ProviderMatcher;
import com.dortefen.mobile.middle.mis.base.route.matcher.SchemeMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The matchers in the order they are tried: exact uri first, then scheme/host/path, then an
 * activity that can view the uri.
 */
public class MatcherRegistry {
    private static final List<AbsMatcher> matchers =
            Arrays.<AbsMatcher>asList(new DirectMatcher(), new SchemeMatcher(), new ImplicitMatcher());
    private static final List<AbsProviderMatcher> providerMatchers =
            Collections.<AbsProviderMatcher>singletonList(new ProviderMatcher());

    public static List<AbsMatcher> getMatcher() {
        return matchers;
    }

    public static List<AbsProviderMatcher> getProviderMathcer() {
        return providerMatchers;
    }
}
