/* JNI library loaded by com.talvivo.gloantivirus.Operations; its native methods are never called. */
#include <jni.h>
