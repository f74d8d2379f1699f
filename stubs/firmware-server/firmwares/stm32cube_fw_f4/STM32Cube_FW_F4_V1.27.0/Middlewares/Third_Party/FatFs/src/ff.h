/* ff.h: sample firmware header */
#define FF_H
