// Stand-in for the shrunk Timber logger ("unnamed.Timber", with obfuscated member names) that
// LoggerLogImpl was built against: only the members it calls. Timber.c is the forest of planted
// trees; a tree's a(...) receives each entry.
package unnamed;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Timber {

    public static final Forest c = new Forest();

    private Timber() {
    }

    public abstract static class Tree {
        protected abstract void a(int priority, String tag, String message, Throwable t);
    }

    /** Prints to logcat. */
    public static class DebugTree extends Tree {
        @Override
        protected void a(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag, message);
        }
    }

    public static final class Forest {
        private final List<Tree> trees = new CopyOnWriteArrayList<>();
        private final ThreadLocal<String> nextTag = new ThreadLocal<>();

        public void plant(Tree tree) {
            trees.add(tree);
        }

        /** The tag of the next entry logged on this thread. */
        public Forest tag(String tag) {
            nextTag.set(tag);
            return this;
        }

        public void d(String message, Object... args) {
            String tag = nextTag.get();
            nextTag.remove();
            String text = args != null && args.length > 0 ? String.format(message, args) : message;
            for (Tree tree : trees) {
                tree.a(Log.DEBUG, tag, text, null);
            }
        }
    }
}
