package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for Fragmentation's SupportFragment (me.yokeyword:fragmentationx, not served by Maven
 * Central): a plain androidx Fragment, which is all the app's fragments use of it.
 */
public class SupportFragment extends Fragment {
}
