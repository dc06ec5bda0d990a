/*
 * Writes the command list held in SessionCommandGroup2.a into a versioned parcel and reads it
 * back, with read mirroring write step for step. write emits a size (-1 for a null list), then,
 * for a non-empty list, one type tag picked from the first element, then each element in the form
 * that tag selects: 1 for e_2, 2 for Parcelable, 3 for Serializable, 4 for String, 5 for IBinder.
 * read takes the same size and tag and rebuilds a null, empty or filled ArrayList. Both use the
 * number 1 for this field, b(1) when writing and a(1) when reading.
 */
package androidx.media2;

import android.os.IBinder;
import android.os.Parcelable;

import b.C.b_2;
import b.C.c_2;
import b.C.d_2;
import b.C.e_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SessionCommandGroup2Parcelizer {
    /**
     * Starts from a fresh SessionCommandGroup2 and replaces its list only when
     * versionedParcel.a(1) returns true; otherwise the list the new object already holds is put
     * back unchanged. A negative count gives a null list, zero an empty ArrayList, and a positive
     * count reads that many elements of the tagged type.
     */
    public static SessionCommandGroup2 read(c_2 versionedParcel) {
        SessionCommandGroup2 sessionCommandGroup2 = new SessionCommandGroup2();
        List arrayList = sessionCommandGroup2.a;
        if (versionedParcel.a(1)) {
            arrayList = new ArrayList();
            // Count as write stored it: -1 stands for a null list, and 0 for an empty one, which
            // write follows with no type tag.
            int count = versionedParcel.d();
            if (count >= 0) {
                if (count != 0) {
                    // Tag 1 reads each element with g(), 2 with e(), 3 as a name plus serialized
                    // bytes, 4 with f(), and 5 as a strong binder from the wrapped b; a tag
                    // outside 1 to 5 matches no case, so the list stays empty.
                    int type = versionedParcel.d();
                    // The count is checked once more after the element type has been read
                    if (count >= 0) {
                        switch (type) {
                            case 1:
                                for (int i = count; i > 0; i--) {
                                    arrayList.add(versionedParcel.g());
                                }
                                break;
                            case 2:
                                for (int i2 = count; i2 > 0; i2--) {
                                    arrayList.add(versionedParcel.e());
                                }
                                break;
                            case 3:
                                for (int i3 = count; i3 > 0; i3--) {
                                    String name = versionedParcel.f();
                                    Serializable serializable;
                                    // A null name marks a null element, as write emits for null
                                    // entries of a Serializable list, and no byte array follows
                                    // it.
                                    if (name == null) {
                                        serializable = null;
                                    } else {
                                        // The bytes hold the stream write produced with
                                        // ObjectOutputStream; an IOException or
                                        // ClassNotFoundException while reading them is rethrown as
                                        // RuntimeException naming the stored class.
                                        byte[] bytes = versionedParcel.c();
                                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                                        try {
                                            serializable = (Serializable) new b_2(versionedParcel, byteArrayInputStream).readObject();
                                        } catch (IOException e) {
                                            throw new RuntimeException("VersionedParcelable encountered IOException reading a Serializable object (name = "
                                                    + name + ")", e);
                                        } catch (ClassNotFoundException e) {
                                            throw new RuntimeException("VersionedParcelable encountered ClassNotFoundException reading a Serializable object (name = "
                                                    + name + ")", e);
                                        }
                                    }
                                    arrayList.add(serializable);
                                }
                                break;
                            case 4:
                                for (int i4 = count; i4 > 0; i4--) {
                                    arrayList.add(versionedParcel.f());
                                }
                                break;
                            case 5:
                                for (int i5 = count; i5 > 0; i5--) {
                                    arrayList.add(((d_2) versionedParcel).b.readStrongBinder());
                                }
                                break;
                        }
                    } else {
                        arrayList = null;
                    }
                }
            } else {
                arrayList = null;
            }
        }
        // Assigning back also covers the case where a(1) was false, because arrayList then still
        // holds the object's own list.
        sessionCommandGroup2.a = arrayList;
        return sessionCommandGroup2;
    }

    /**
     * Only the first element chooses the tag, and every later element is cast to that element's
     * kind, so all elements must share it or the cast throws ClassCastException partway through
     * writing.
     */
    public static void write(SessionCommandGroup2 sessionCommandGroup2, c_2 versionedParcel) {
        versionedParcel.a(false, false);
        Collection collection = sessionCommandGroup2.a;
        versionedParcel.b(1);
        // A null list writes -1 and nothing else; read turns any negative count back into null.
        if (collection == null) {
            ((d_2) versionedParcel).b.writeInt(-1);
            return;
        }
        int size = collection.size();
        ((d_2) versionedParcel).b.writeInt(size);
        // An empty list stops after the size 0 with no tag, matching read, which skips the tag
        // when the count is 0.
        if (size <= 0) {
            return;
        }
        Object next = collection.iterator().next();
        // Tag 5 is the fallback and is kept only when the first element is an IBinder; a first
        // element of none of the five kinds throws IllegalArgumentException. String is tested
        // before Serializable because every String is also Serializable; in this order ["play",
        // "pause"] writes size 2, tag 4, then two strings rather than two serialized objects.
        int i = 5;
        if (next instanceof String) {
            i = 4;
        } else if (next instanceof Parcelable) {
            i = 2;
        } else if (next instanceof e_2) {
            i = 1;
        } else if (next instanceof Serializable) {
            i = 3;
        } else if (!(next instanceof IBinder)) {
            throw new IllegalArgumentException(next.getClass().getName() + " cannot be VersionedParcelled");
        }
        ((d_2) versionedParcel).b.writeInt(i);
        switch (i) {
            case 1:
                for (Object t : collection) {
                    versionedParcel.a((e_2) t);
                }
                return;
            case 2:
                for (Object t2 : collection) {
                    versionedParcel.a((Parcelable) t2);
                }
                return;
            case 3:
                for (Object t3 : collection) {
                    Serializable serializable = (Serializable) t3;
                    // A null element writes only a null name; otherwise the class name goes ahead
                    // of the bytes, and read uses it to spot null entries and to label errors.
                    if (serializable == null) {
                        ((d_2) versionedParcel).b.writeString(null);
                    } else {
                        String name = serializable.getClass().getName();
                        ((d_2) versionedParcel).b.writeString(name);
                        // Closing the ObjectOutputStream before toByteArray pushes its buffered
                        // data into the byte stream, so the array holds the complete object.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        try {
                            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                            objectOutputStream.writeObject(serializable);
                            objectOutputStream.close();
                            versionedParcel.a(byteArrayOutputStream.toByteArray());
                        } catch (IOException e) {
                            throw new RuntimeException("VersionedParcelable encountered IOException writing serializable object (name = " + name + ")", e);
                        }
                    }
                }
                return;
            case 4:
                for (Object t5 : collection) {
                    ((d_2) versionedParcel).b.writeString((String) t5);
                }
                return;
            case 5:
                for (Object t6 : collection) {
                    ((d_2) versionedParcel).b.writeStrongBinder((IBinder) t6);
                }
                return;
            default:
                return;
        }
    }
}
