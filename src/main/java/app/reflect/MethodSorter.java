package app.reflect;

import app.ordering.MethodOrdering;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

public class MethodSorter {
  public static final Comparator<Method> NAME_ORDER = new Comparator<Method>() {
    public int compare(Method method1, Method method2) {
      // compare Methods by name
      int result = method1.getName().compareTo(method2.getName());
      if (result != 0) {
        return result;
      } else {
        // or by toString
        return method1.toString().compareTo(method2.toString());
      }
    }
  };

  public static final Comparator<Method> HASH_ORDER = new Comparator<Method>() {
    public int compare(Method method1, Method method2) {
      int hash1 = method1.getName().hashCode();
      int hash2 = method2.getName().hashCode();

      if (hash1 != hash2) {
        // Compares rather than subtracting, which could overflow for hashes of opposite sign.
        return hash1 < hash2 ? -1 : 1;
      }
      // use name order as a tie breaker
      return NAME_ORDER.compare(method1, method2);
    }
  };


  /**
   * Returns the declared methods of the class, sorted by the comparator its
   * {@link MethodOrdering} annotation selects, or by name hash when it has none.
   * The methods stay unsorted when the selected comparator is null.
   */
  public static Method[] getSortedDeclaredMethods(Class<?> clazz) {
    MethodOrdering o = clazz.getAnnotation(MethodOrdering.class);
    Comparator<Method> order = comparatorFor(o);

    // getDeclaredMethods gives no particular order, so with a null comparator the order can vary
    // between runs.
    Method[] methods = clazz.getDeclaredMethods();
    if (order != null) {
      Arrays.sort(methods, order);
    }
    return methods;
  }

  private static Comparator<Method> comparatorFor(MethodOrdering o) {
    return o == null ? HASH_ORDER : o.value().comparator();
  }
}
