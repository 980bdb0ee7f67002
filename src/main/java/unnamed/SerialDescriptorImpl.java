/*
 * Description of a serializable type: its serial name, kind and element count, plus each element's
 * name, descriptor, annotations and optional flag, copied from a DescriptorBuilder into arrays
 * indexed by element position. A name-to-index map built in the constructor serves indexOfElement.
 * hashCode is computed lazily through DescriptorLambda. Equality compares serial name, type
 * parameters, element count and each element descriptor's serial name and kind.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public final class SerialDescriptorImpl implements TypeDescriptor, CachedElementNames {
    public final List[] elementAnnotations;
    public final TypeDescriptor[] elementDescriptors;
    public final HashSet elementNameSet;
    public final String[] elementNames;
    public final boolean[] elementOptional;
    public final int elementsCount;
    public final DescriptorKind kind;
    public final LazyValue hashCodeLazy;
    public final Map elementIndices;
    public final TypeDescriptor[] typeParameterDescriptors;
    public final String serialName;

    public SerialDescriptorImpl(String serialName, DescriptorKind kind, int elementsCount, List typeParameters, DescriptorBuilder builder) {
        HashSet hashSet;
        this.serialName = serialName;
        this.kind = kind;
        this.elementsCount = elementsCount;
        ArrayList names = builder.elementNames;
        names.getClass();
        // The name set is presized through mapCapacity from the name count, with 12 used when the
        // size is unknown, then filled from the builder's list, so repeated names appear once.
        hashSet = new HashSet<>(MapOps.mapCapacity(IterableOps.sizeOrDefault(names, 12)));
        ListOps.toCollection(names, hashSet);
        this.elementNameSet = hashSet;
        // Every array keeps the builder's order, so index i names the same element in names,
        // descriptors, annotations and optional flags.
        this.elementNames = (String[]) names.toArray(new String[0]);
        this.elementDescriptors = CommonUtils.toDescriptorArray(builder.elementDescriptors);
        this.elementAnnotations = (List[]) builder.elementAnnotations.toArray(new List[0]);
        ArrayList optionality = builder.elementOptionality;
        optionality.getClass();
        boolean[] optionalFlags = new boolean[optionality.size()];
        int size = optionality.size();
        int index = 0;
        // Unboxes each Boolean into the primitive array; a null entry throws during unboxing.
        for (int i = 0; i < size; i = i + 1) {
            optionalFlags[index] = (Boolean) optionality.get(i);
            index++;
        }
        this.elementOptional = optionalFlags;
        String[] strArr = this.elementNames;
        strArr.getClass();
        // Pairs each name with its index from IndexingIterable to build the map that
        // indexOfElement reads.
        IndexingIterable indexedNames = new IndexingIterable(0, new IteratorSupplier(3, strArr));
        ArrayList pairs = new ArrayList(IterableOps.sizeOrDefault(indexedNames, 10));
        Iterator it = indexedNames.iterator();
        while (true) {
            IndexingIterator indexingIterator = (IndexingIterator) it;
            // Checks the wrapped iterator directly and stops once the names run out.
            if (!indexingIterator.iterator.hasNext()) {
                break;
            }
            IndexedEntry entry = (IndexedEntry) indexingIterator.next();
            pairs.add(new Pair(entry.value, entry.index));
        }
        this.elementIndices = MapOps.toMap(pairs);
        this.typeParameterDescriptors = CommonUtils.toDescriptorArray(typeParameters);
        DescriptorLambda hashCodeInitializer = new DescriptorLambda(6, this);

        // The hash is not computed here; LazyValue runs DescriptorLambda(6) on this descriptor
        // when the value is first needed.
        this.hashCodeLazy = new LazyValue(hashCodeInitializer);
    }

    @Override 
    public final int indexOfElement(String str) {
        str.getClass();
        Integer num = (Integer) this.elementIndices.get(str);
        return num != null ? num.intValue() : -3;
    }

    @Override 
    public final String getSerialName() {
        return this.serialName;
    }

    @Override 
    public final DescriptorKind getKind() {
        return this.kind;
    }

    @Override 
    public final boolean isInline() {
        return false;
    }

    @Override 
    public final int getElementsCount() {
        return this.elementsCount;
    }

    /**
     * Element accessors index the arrays directly, so i must be within the builder's lists or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    @Override 
    public final String getElementName(int i) {
        return this.elementNames[i];
    }

    @Override 
    public final boolean isElementOptional(int i) {
        return this.elementOptional[i];
    }

    /**
     * The same instance is equal at once. Otherwise the other object must be a
     * SerialDescriptorImpl with equal serial name, type parameter descriptors and element count,
     * and each element descriptor must match in serial name and kind. Element names, annotations
     * and optional flags are not compared.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SerialDescriptorImpl) {
                TypeDescriptor other = (TypeDescriptor) obj;
                if (this.serialName.equals(other.getSerialName()) && Arrays.equals(this.typeParameterDescriptors, ((SerialDescriptorImpl) obj).typeParameterDescriptors) && this.elementsCount == other.getElementsCount()) {
                    int count = this.elementsCount;

                    for (int i = 0; i < count; i = i + 1) {
                        if (!CommonUtils.areEqual(this.elementDescriptors[i].getSerialName(), other.getElementDescriptor(i).getSerialName()) || !CommonUtils.areEqual(this.elementDescriptors[i].getKind(), other.getElementDescriptor(i).getKind())) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final Set getElementNameSet() {
        return this.elementNameSet;
    }

    @Override
    public final void validate() {
    }

    @Override
    public final List getAnnotations() {
        return ExAnimData.emptyList;
    }

    @Override
    public final List getElementAnnotations(int i) {
        return this.elementAnnotations[i];
    }

    @Override
    public final TypeDescriptor getElementDescriptor(int i) {
        return this.elementDescriptors[i];
    }

    /**
     * Returns the lazily computed value, so repeated calls give the same number.
     */
    public final int hashCode() {
        return ((Number) this.hashCodeLazy.getValue()).intValue();
    }

    public final String toString() {
        return DescriptorText.format(this);
    }
}
