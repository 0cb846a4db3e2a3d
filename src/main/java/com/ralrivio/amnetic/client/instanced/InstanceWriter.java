/*
 * Single-method callback that writes one item through a given InstancePacker.
 */
package com.ralrivio.amnetic.client.instanced;

@FunctionalInterface
public interface InstanceWriter<T> {
	void write(T item, InstancePacker packer);
}
