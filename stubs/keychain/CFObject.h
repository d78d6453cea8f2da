/* Stand-in for the part of a CoreFoundation object that CFRelease reads: a reference count and
 * the function that frees the object when the count reaches zero. */
typedef struct CFObject {
    int refs;
    void (*dealloc)(struct CFObject *object);
} CFObject;
