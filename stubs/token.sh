#!/usr/bin/env bash
# Stand-in for the user's USB token: makes a SoftHSM2 token (a real PKCS#11 token in software) in a
# folder of its own, with the PIN 123456, and loads into it a test signer key with its chain, all
# made here with openssl: a test CA, the signer's certificate and a CRL of that CA. The same CA also
# issues a second holder's certificate (other.pem, other.key), revoked in that CRL, for the tests.
# Usage: stubs/token.sh [folder], by default .token in the repository; then SOFTHSM2_CONF=<folder>/softhsm2.conf.
set -euo pipefail
dir=$(mkdir -p "${1:-$(dirname "$0")/../.token}" && cd "${1:-$(dirname "$0")/../.token}" && pwd)
pin=123456
library=/usr/lib/softhsm/libsofthsm2.so
rm -rf "${dir:?}"/* && mkdir -p "$dir/tokens" && cd "$dir"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > softhsm2.conf
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label SIGNER --pin $pin --so-pin 12345678 > /dev/null

touch index.txt
cat > ca.cnf <<CNF
[ca]
default_ca = test_ca
[test_ca]
database = index.txt
crlnumber = crlnumber
default_md = sha256
default_crl_days = 365
[signer]
keyUsage = critical, digitalSignature, nonRepudiation
crlDistributionPoints = URI:file://$dir/ca.crl
CNF
echo 01 > crlnumber
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.pem \
	-subj "/C=PY/O=AUTORIDAD DE PRUEBA/CN=CA DE PRUEBA" 2> /dev/null
issue() { # name subject serial
	openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$2" 2> /dev/null
	openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -set_serial "$3" -days 825 \
		-extfile ca.cnf -extensions signer -out "$1.pem" 2> /dev/null
	openssl ca -config ca.cnf -valid "$1.pem" -keyfile ca.key -cert ca.pem 2> /dev/null
}
issue signer "/C=PY/O=PERSONA FISICA/OU=FIRMA F2/CN=JUAN PEREZ/GN=JUAN/SN=PEREZ/serialNumber=CI1234567" 4097
issue other "/C=PY/O=PERSONA FISICA/OU=FIRMA F2/CN=ANA GOMEZ/GN=ANA/SN=GOMEZ/serialNumber=CI7654321" 4098
openssl ca -config ca.cnf -revoke other.pem -keyfile ca.key -cert ca.pem 2> /dev/null
openssl ca -config ca.cnf -gencrl -keyfile ca.key -cert ca.pem -out ca.crl.pem 2> /dev/null
openssl crl -in ca.crl.pem -outform DER -out ca.crl

openssl pkcs12 -export -inkey signer.key -in signer.pem -certfile ca.pem -name signer \
	-passout pass:$pin -out signer.p12
printf 'name = SoftHSM\nlibrary = %s\n' "$library" > pkcs11.cfg
keytool -importkeystore -noprompt -srckeystore signer.p12 -srcstoretype PKCS12 -srcstorepass $pin \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass $pin \
	-addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" > /dev/null
echo "Token ready: SOFTHSM2_CONF=$SOFTHSM2_CONF (PIN $pin)"
