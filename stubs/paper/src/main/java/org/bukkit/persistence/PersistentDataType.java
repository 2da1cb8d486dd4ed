// Stand-in for Bukkit's PersistentDataType: how a value is stored (primitive) and read (complex).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);

    Class<C> getComplexType();

    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
