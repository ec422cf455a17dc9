import java.util.Arrays;
import java.util.Iterator;

import com.beldetia.util.concurrent.Processor;
import com.beldetia.util.concurrent.Worker;

/**
 * Measures the length of a few words with three workers on a thread pool and prints the results in
 * input order.
 */
public class ProcessorExample {

    static class Length extends Worker<String, String> {
        @Override
        public String process(final String input) {
            return input + " " + input.length();
        }
    }

    /**
     * Covers the generic varargs warning from passing several Worker<String, String> to the
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public static void main(final String[] args) {
        final Iterator<String> words = Arrays.asList("alpha", "be", "gamma", "pi", "epsilon", "mu").iterator();
        final Processor<String, String> processor =
                new Processor<String, String>(words, new Length(), new Length(), new Length());
        // Prints in input order even when workers finish out of order, so "alpha 5" always comes
        // first.
        while (processor.hasNext()) {
            System.out.println(processor.next());
        }
    }
}
