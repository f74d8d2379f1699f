/* core_cm4.h: sample firmware header */
#define CORE_CM4_H
