/* Stand-in for a tun device, which these test machines must not create.
 * For the test VPN server (vpn-server.sh) only: LD_PRELOAD it into openvpn.
 * TUNSETIFF swaps the fd for one end of a datagram socketpair, so openvpn
 * reads and writes packets there and no network interface ever exists. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <net/if.h>
#include <stdarg.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>
#include <linux/if_tun.h>

int ioctl(int fd, unsigned long req, ...)
{
    va_list ap;
    va_start(ap, req);
    void *arg = va_arg(ap, void *);
    va_end(ap);
    if (req == TUNSETIFF) {
        int sv[2]; /* sv[1] stays open so reads on fd just wait */
        if (socketpair(AF_UNIX, SOCK_DGRAM, 0, sv) < 0 || dup2(sv[0], fd) < 0)
            return -1;
        close(sv[0]);
        strcpy(((struct ifreq *)arg)->ifr_name, "faketun0");
        return 0;
    }
    if (req == SIOCSIFTXQLEN)
        return 0;
    int (*real)(int, unsigned long, void *) = dlsym(RTLD_NEXT, "ioctl");
    return real(fd, req, arg);
}
