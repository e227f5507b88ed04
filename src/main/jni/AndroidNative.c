/*
 * JNI side of com.android.api.AndroidNative: opens a serial node and sets it raw with the given
 * baud rate, data bits (5-8), stop bits (1-2) and parity (0 none, 1 odd, 2 even).
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static const struct { jint rate; speed_t speed; } RATES[] = {
    {300, B300}, {600, B600}, {1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600},
    {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
    {460800, B460800}, {500000, B500000}, {576000, B576000}, {921600, B921600},
    {1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000}, {2000000, B2000000},
    {2500000, B2500000}, {3000000, B3000000}, {3500000, B3500000}, {4000000, B4000000},
};

static const tcflag_t SIZES[] = {CS5, CS6, CS7, CS8};

/* Fills cfg from the settings; returns 0, or -1 when one of them is not supported. */
static int configure(struct termios *cfg, jint baudrate, jint databits, jint stopbits, jint parity)
{
    speed_t speed = B0;
    for (unsigned i = 0; i < sizeof(RATES) / sizeof(RATES[0]); i++) {
        if (RATES[i].rate == baudrate) {
            speed = RATES[i].speed;
        }
    }
    if (speed == B0 || databits < 5 || databits > 8 || stopbits < 1 || stopbits > 2
            || parity < 0 || parity > 2) {
        return -1;
    }
    cfmakeraw(cfg);
    cfsetispeed(cfg, speed);
    cfsetospeed(cfg, speed);
    cfg->c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD);
    cfg->c_cflag |= CLOCAL | CREAD | SIZES[databits - 5];
    if (stopbits == 2) {
        cfg->c_cflag |= CSTOPB;
    }
    if (parity != 0) {
        cfg->c_cflag |= PARENB | (parity == 1 ? PARODD : 0);
    }
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_android_api_AndroidNative_open(JNIEnv *env, jclass clazz,
        jstring path, jint baudrate, jint databits, jint stopbits, jint parity)
{
    const char *node = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(node, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, node);
    if (fd < 0) {
        return NULL;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0 || configure(&cfg, baudrate, databits, stopbits, parity) != 0
            || tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fileDescriptor = (*env)->NewObject(env, fdClass,
            (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    /* The field is "descriptor" in Android's libcore and "fd" in the JDK. */
    jfieldID field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    (*env)->SetIntField(env, fileDescriptor, field, fd);
    return fileDescriptor;
}
