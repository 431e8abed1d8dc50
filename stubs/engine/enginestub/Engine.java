// Stand-in for the game's native engine (C++, not here): every callback that the Java side makes
// into it is recorded here, with its arguments, and printed. Its settings are what a run or test
// sets. See README.
package enginestub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
    /** Each call as its name followed by its arguments. */
    public static final List<List<Object>> calls = new ArrayList<>();
    /** The expansion file versions that the engine asks for: main, patch (0: none). */
    public static int mainVersion = 0;
    public static int patchVersion = 0;

    private Engine() {
    }

    private static List<Object> entry(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        return call;
    }

    static void call(String name, Object... args) {
        List<Object> call = entry(name, args);
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    /** Whether a call with that name and those arguments was made. */
    public static boolean called(String name, Object... args) {
        return calls.contains(entry(name, args));
    }

    /** The calls with that name, each as its arguments. */
    public static List<List<Object>> callsOf(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> call : calls) {
            if (call.get(0).equals(name)) {
                found.add(call.subList(1, call.size()));
            }
        }
        return found;
    }

    public static void reset() {
        calls.clear();
        mainVersion = 0;
        patchVersion = 0;
    }
}
