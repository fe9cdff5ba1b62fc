package pl.weldevo.newmagnifier;

/**
 * The rating and more-apps pager, shared with the stopwatch; its package hides this tool from the
 * more-apps page.
 */
public class ViewPagerFragment extends pl.weldevo.timerstopper.ViewPagerFragment {
}
