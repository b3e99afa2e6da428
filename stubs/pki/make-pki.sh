#!/usr/bin/env bash
# Stand-in PKI (not the national CA's): a root CA and an issuing CA, the OCSP responder's and the
# TSA's certificates, and two user keys, RSA with sha256WithRSAEncryption, valid for decades.
# Its outputs are committed; run it again (from the project root) only to make a new PKI.
#   src/main/resources/{root,nca}_{rsa,gost}.crt  CA certificates the bundle reads (OcspUtils);
#                                                 the stand-in has no GOST, so *_gost = *_rsa
#   stubs/src/main/resources/standin/{ocsp,tsa}.p12  keys of the OCSP responder and TSA stand-ins
#   stubs/pki/{sign,auth}.p12                      user keys: signing (nonRepudiation) and
#                                                 authentication (digitalSignature, keyEncipherment)
# Every .p12 password is 123456.
set -euo pipefail
out=$(pwd)
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT; cd "$tmp"
days=18250
key() { openssl genrsa -out "$1.key" 2048 2>/dev/null; }
# issue NAME SUBJECT ISSUER EXTENSIONS
issue() {
  key "$1"
  openssl req -new -key "$1.key" -subj "$2" -out "$1.csr"
  printf '%s\n' "$4" > "$1.ext"
  openssl x509 -req -in "$1.csr" -CA "$3.crt" -CAkey "$3.key" -set_serial "0x$(openssl rand -hex 8)" \
    -days $days -sha256 -extfile "$1.ext" -out "$1.crt" 2>/dev/null
}
p12() { cat "$1.crt" nca.crt root.crt > "$1.chain"; openssl pkcs12 -export -inkey "$1.key" -in "$1.chain" -name "$1" -passout pass:123456 -out "$2/$1.p12"; }

key root
openssl req -x509 -new -key root.key -subj "/C=KZ/CN=STAND-IN ROOT CA" -days $days -sha256 \
  -addext "basicConstraints=critical,CA:true" -addext "keyUsage=critical,keyCertSign,cRLSign" -out root.crt
issue nca "/C=KZ/CN=STAND-IN ISSUING CA" root "basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign"
issue ocsp "/C=KZ/CN=STAND-IN OCSP RESPONDER" nca "keyUsage=critical,digitalSignature
extendedKeyUsage=OCSPSigning"
issue tsa "/C=KZ/CN=STAND-IN TSA" nca "keyUsage=critical,digitalSignature,nonRepudiation
extendedKeyUsage=critical,timeStamping"
issue sign "/C=KZ/CN=TESTOV TEST/serialNumber=IIN123456789011" nca "keyUsage=critical,nonRepudiation"
issue auth "/C=KZ/CN=TESTOV TEST/serialNumber=IIN123456789011" nca "keyUsage=critical,digitalSignature,keyEncipherment"

for kind in rsa gost; do
  cp root.crt "$out/src/main/resources/root_$kind.crt"
  cp nca.crt "$out/src/main/resources/nca_$kind.crt"
done
mkdir -p "$out/stubs/src/main/resources/standin"
p12 ocsp "$out/stubs/src/main/resources/standin"
p12 tsa "$out/stubs/src/main/resources/standin"
p12 sign "$out/stubs/pki"
p12 auth "$out/stubs/pki"
