/* Stand-in for macOS' CoreFoundation framework, holding the one call that KeychainTokenVault makes:
 * CFRelease of a Keychain item reference. The Maven build makes it target/native/libCoreFoundation.so. */
#include "CFObject.h"

void CFRelease(const void *ref) {
    CFObject *object = (CFObject *) ref;
    if (--object->refs == 0) object->dealloc(object);
}
