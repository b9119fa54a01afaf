// Stand-in for the Paper API (org.bukkit.persistence.PersistentDataType): the value types a
// PersistentDataContainer stores (strings and integers here).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Simple<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);

    Class<C> getComplexType();

    /** A type whose stored (primitive) form is the value itself. */
    final class Simple<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private Simple(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
