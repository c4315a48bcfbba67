#!/bin/bash
# Stand-in for the VPN provider's server, which can't be had here: a real
# OpenVPN server on 127.0.0.1:PORT checking a user name and password, for
# tests and local tries. Its tun device is faked (faketun.c) and it sets up
# no address or route, so the machine's network is left alone.
# Usage: vpn-server.sh DIR PORT USER PASS
# DIR/client.ovpn is written last; then openvpn runs in the foreground
# (same pid as this script: kill it to stop the server).
set -euo pipefail
[ $# -eq 4 ] || { echo "usage: $0 DIR PORT USER PASS" >&2; exit 2; }
src=$(dirname "$(realpath "$0")") dir=$(realpath -m "$1") port=$2
mkdir -p "$dir" && cd "$dir" && rm -f client.ovpn
gcc -shared -fPIC -O2 -o faketun.so "$src/faketun.c" -ldl

ssl() { openssl "$@" 2>ssl.log || { cat ssl.log >&2; exit 1; }; }
ec="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650"
ssl req -x509 $ec -keyout ca.key -out ca.crt -subj /CN=test-ca
ssl req $ec -keyout server.key -out server.csr -subj /CN=server
ssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -set_serial 1 \
    -days 3650 -out server.crt

printf '%s\n%s\n' "$3" "$4" > creds
# openvpn's via-file is "user\npass\n"; $(cat) drops trailing newlines anyway.
cat > verify.sh <<'V'
#!/bin/sh
[ "$(cat "$1")" = "$(cat "$(dirname "$0")/creds")" ]
V
chmod +x verify.sh

# Addresses are from TEST-NET-2 and only pushed, never set up (*-noexec).
cat > server.conf <<S
dev tun
dev-node /dev/null
disable-dco
mode server
tls-server
proto tcp-server
local 127.0.0.1
port $port
ca ca.crt
cert server.crt
key server.key
dh none
verify-client-cert none
duplicate-cn
script-security 2
auth-user-pass-verify $dir/verify.sh via-file
tmp-dir $dir
topology subnet
server 198.51.100.0 255.255.255.0
ifconfig-noexec
route-noexec
verb 3
S

cat > client.tmp <<C
client
dev null
proto tcp-client
remote 127.0.0.1 $port
nobind
auth-user-pass
ifconfig-noexec
route-noexec
verb 3
<ca>
$(cat ca.crt)
</ca>
C
mv client.tmp client.ovpn
PATH=$PATH:/usr/sbin LD_PRELOAD=$dir/faketun.so exec openvpn --config server.conf
