/*
 * Builds two Person objects that refer to each other, then prints which SizeInfo the factory
 * chose, ann's shallow size, and the deep size with two decimals.
 */
import com.beldetia.util.sizeinfo.SizeFormat;
import com.beldetia.util.sizeinfo.SizeInfo;
import com.beldetia.util.sizeinfo.SizeInfoFactory;

/**
 * Prints the shallow and deep size of a small object graph with the instance the factory chooses.
 */
public class SizeInfoExample {

    static class Person {
        String name;
        int[] scores;
        Person friend;

        Person(final String name, final int... scores) {
            this.name = name;
            this.scores = scores;
        }
    }

    public static void main(final String[] args) {
        final Person ann = new Person("Ann", 7, 9, 8);
        final Person bob = new Person("Bob", 6);
        ann.friend = bob;
        // Because of this cycle, the deep size reaches bob from ann and counts each object once.
        bob.friend = ann;

        final SizeInfo info = SizeInfoFactory.newInstance();
        System.out.println("measured by: " + info.getClass().getSimpleName());
        System.out.println("shallow size of ann: " + info.shallowSizeOf(ann) + " bytes");
        System.out.println("deep size of ann and bob: " + new SizeFormat(2).format(info.deepSizeOf(ann)));
    }
}
