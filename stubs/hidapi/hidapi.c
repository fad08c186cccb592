/* Stand-in for the native hidapi library and the HID devices behind it: these machines have none.
 * hid4java loads it as "hidapi" from jna.library.path. The attached devices are the "VID PID" hex
 * lines of the file that HIDAPI_STANDIN_DEVICES names, read at every enumeration. An open device
 * keeps what is written to it (after the report ID) and gives it back on the next read. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <wchar.h>

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
};

typedef struct {
    unsigned char data[1024];
    size_t size;
} hid_device;

/* hid4java copies 512 bytes from the message */
static wchar_t error[512] = L"The stand-in device refused the report";

int hid_init(void) { return 0; }

int hid_exit(void) { return 0; }

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    struct hid_device_info *head = NULL, **tail = &head;
    const char *name = getenv("HIDAPI_STANDIN_DEVICES");
    FILE *file = name ? fopen(name, "r") : NULL;
    unsigned int vid, pid;
    while (file && fscanf(file, "%x %x", &vid, &pid) == 2) {
        if ((vendor_id && vendor_id != vid) || (product_id && product_id != pid)) continue;
        struct hid_device_info *info = calloc(1, sizeof *info);
        info->path = malloc(32);
        snprintf(info->path, 32, "standin:%04X:%04X", vid, pid);
        info->vendor_id = vid;
        info->product_id = pid;
        *tail = info;
        tail = &info->next;
    }
    if (file) fclose(file);
    return head;
}

void hid_free_enumeration(struct hid_device_info *info) {
    while (info) {
        struct hid_device_info *next = info->next;
        free(info->path);
        free(info);
        info = next;
    }
}

hid_device *hid_open_path(const char *path) {
    struct hid_device_info *list = hid_enumerate(0, 0), *info;
    hid_device *device = NULL;
    for (info = list; info && !device; info = info->next)
        if (strcmp(info->path, path) == 0) device = calloc(1, sizeof *device);
    hid_free_enumeration(list);
    return device;
}

void hid_close(hid_device *device) { free(device); }

int hid_write(hid_device *device, const unsigned char *data, size_t length) {
    if (length < 2 || length - 1 > sizeof device->data) return -1;
    memcpy(device->data, data + 1, length - 1);
    device->size = length - 1;
    return (int) length;
}

int hid_read_timeout(hid_device *device, unsigned char *data, size_t length, int milliseconds) {
    if (device->size == 0) {
        if (milliseconds > 0) usleep(milliseconds * 1000L);
        return 0;
    }
    size_t count = device->size < length ? device->size : length;
    memcpy(data, device->data, count);
    device->size = 0;
    return (int) count;
}

const wchar_t *hid_error(hid_device *device) { return error; }
