/*
 * ArrayList subclass whose of factory builds a list sized to the number of varargs, holding them
 * in order; a null array passed to of throws on args.length.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public class VarargList<E> extends ArrayList<E> {

	public VarargList(int initialSize) {
		super(initialSize);
	}

	public static <E> VarargList<E> of(E... args) {
		VarargList<E> list = new VarargList<>(args.length);
		Collections.addAll(list, args);
		return list;
	}
}
