/* Stand-in for macOS' Security framework, holding the generic-password Keychain calls that
 * KeychainTokenVault makes. Items (service, account, password) are kept for the life of the process;
 * each item reference handed out counts, and goes back through CFRelease in the CoreFoundation
 * stand-in. The Maven build makes it target/native/libSecurity.so. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "CFObject.h"

typedef int32_t OSStatus;

enum { errSecSuccess = 0, errSecDuplicateItem = -25299, errSecItemNotFound = -25300 };

typedef struct {
    uint32_t length;
    char *data;
} Bytes;

typedef struct Item {
    CFObject base;
    struct Item *next;
    Bytes service, account, password;
} Item;

static Item *items;

static void copy(Bytes *to, const void *data, uint32_t length) {
    to->length = length;
    to->data = malloc(length ? length : 1);
    memcpy(to->data, data, length);
}

static int same(const Bytes *bytes, const void *data, uint32_t length) {
    return bytes->length == length && memcmp(bytes->data, data, length) == 0;
}

static void freeItem(CFObject *object) {
    Item *item = (Item *) object;
    free(item->service.data);
    free(item->account.data);
    free(item->password.data);
    free(item);
}

static Item *find(uint32_t serviceLength, const void *service, uint32_t accountLength, const void *account) {
    for (Item *item = items; item; item = item->next) {
        if (same(&item->service, service, serviceLength) && same(&item->account, account, accountLength)) return item;
    }
    return NULL;
}

static void handOut(Item *item, Item **itemRef) {
    if (itemRef) {
        item->base.refs++;
        *itemRef = item;
    }
}

OSStatus SecKeychainAddGenericPassword(void *keychain, uint32_t serviceLength, const void *service,
                                       uint32_t accountLength, const void *account,
                                       uint32_t passwordLength, const void *password, Item **itemRef) {
    if (find(serviceLength, service, accountLength, account)) return errSecDuplicateItem;
    Item *item = calloc(1, sizeof *item);
    item->base.refs = 1; /* the keychain's own reference, dropped on delete */
    item->base.dealloc = freeItem;
    copy(&item->service, service, serviceLength);
    copy(&item->account, account, accountLength);
    copy(&item->password, password, passwordLength);
    item->next = items;
    items = item;
    handOut(item, itemRef);
    return errSecSuccess;
}

OSStatus SecKeychainFindGenericPassword(void *keychainOrArray, uint32_t serviceLength, const void *service,
                                        uint32_t accountLength, const void *account,
                                        uint32_t *passwordLength, void **passwordData, Item **itemRef) {
    Item *item = find(serviceLength, service, accountLength, account);
    if (!item) return errSecItemNotFound;
    if (passwordLength) *passwordLength = item->password.length;
    if (passwordData) {
        Bytes content;
        copy(&content, item->password.data, item->password.length);
        *passwordData = content.data;
    }
    handOut(item, itemRef);
    return errSecSuccess;
}

OSStatus SecKeychainItemModifyAttributesAndData(Item *item, const void *attrList, uint32_t length, const void *data) {
    free(item->password.data);
    copy(&item->password, data, length);
    return errSecSuccess;
}

OSStatus SecKeychainItemDelete(Item *item) {
    for (Item **link = &items; *link; link = &(*link)->next) {
        if (*link == item) {
            *link = item->next;
            if (--item->base.refs == 0) item->base.dealloc(&item->base);
            return errSecSuccess;
        }
    }
    return errSecItemNotFound;
}

OSStatus SecKeychainItemFreeContent(void *attrList, void *data) {
    free(data);
    return errSecSuccess;
}
