#!/usr/bin/env bash
# Stand-in for CPS cards in their readers, not real cards: three SoftHSM2 tokens served by p11-kit
# server, reached through the stand-in module (cps3_pkcs11.c) built at the path OSHandler names.
# Only the three tokens are served: SoftHSM2's spare uninitialised slot would stop the reader map.
# Run as root; each run starts afresh. It leaves P11_KIT_SERVER_ADDRESS in run/env, for tests and
# the example to source.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/run
lib=/usr/local/galss/libcps3_pkcs11_lux.so

missing=()
for pkg in softhsm2 opensc p11-kit p11-kit-modules libp11-kit-dev openssl xvfb gcc libc6-dev; do
	dpkg-query -W -f '${Status}' "$pkg" 2>/dev/null | grep -q 'ok installed' || missing+=("$pkg")
done
if [ ${#missing[@]} -gt 0 ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
softhsm=$(dpkg -L libsofthsm2 softhsm2 2>/dev/null | grep -m1 '/libsofthsm2\.so$')
client=$(dpkg -L p11-kit-modules | grep -m1 '/p11-kit-client\.so$')

[ -f "$run/env" ] && (. "$run/env"; kill "$P11_KIT_SERVER_PID" 2>/dev/null || true)
rm -rf "$run" && mkdir -p "$run/tokens" && cd "$run"
mkdir -p "$(dirname "$lib")"
gcc -shared -fPIC -I/usr/include/p11-kit-1 -DCLIENT_MODULE="\"$client\"" -o "$lib" "$here/cps3_pkcs11.c" -ldl
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$run/tokens" > softhsm2.conf
export SOFTHSM2_CONF=$run/softhsm2.conf

hex() { printf '%s' "$1" | od -An -tx1 | tr -d ' \n'; }
# tlv TAG HEXVALUE: one BER-TLV, short length form
tlv() { printf '%s%02x%s' "$1" $((${#2} / 2)) "$2"; }
bin() { printf "$(sed 's/../\\x&/g' <<< "$1")" > "$2"; }

openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.crt \
	-subj "/C=FR/O=Autorite de test/OU=Cartes de test" 2>/dev/null

# card LABEL PIN IDNAT PROFESSION START END CIVILITY NAME FIRSTNAMES USUAL CITY SITUATION1 SITUATION2
card() {
	local label=$1 pin=$2 idnat=$3 prof=$4 start=$5 end=$6 civ=$7 name=$8 first=$9 usual=${10} city=${11}
	local p11=(pkcs11-tool --module "$softhsm" --token-label "$label" --login --pin "$pin")
	softhsm2-util --init-token --free --label "$label" --so-pin 12345678 --pin "$pin" >/dev/null
	bin "$(tlv 30 "$(tlv 80 80250000)$(tlv 81 "${idnat: -10}")$(tlv 82 00)$(tlv 83 "$start")$(tlv 84 "$end")")" id.bin
	bin "$(tlv 30 "$(tlv 80 "$civ")$(tlv 81 "$(hex "$name")")$(tlv 82 "")$(tlv 83 "$(hex "$first")")$(tlv 84 "$(hex "$usual")")")" name.bin
	bin "$(tlv 30 "$(tlv 80 00)$(tlv 81 "$(hex "$idnat")")$(tlv 82 "$(printf %02x "$prof")")$(tlv 83 00)$(tlv 84 "$(hex "$name")")$(tlv 85 "$(hex SM26)")")" info.bin
	"${p11[@]}" --write-object id.bin --type data --label CPS_ID_CARD >/dev/null
	"${p11[@]}" --write-object name.bin --type data --label CPS_NAME_PS >/dev/null
	"${p11[@]}" --write-object info.bin --type data --label CPS_INFO_PS >/dev/null
	local n=1 situation
	for situation in "${@:12}"; do
		IFS='|' read -r code company id sector <<< "$situation"
		bin "$(tlv 30 "$(tlv 80 0$n)$(tlv 82 "$(hex "$code")")$(tlv 84 "$(hex "$company")")$(tlv 85 "$(hex "$id")")$(tlv 86 "$(hex "$sector")")")" act.bin
		"${p11[@]}" --write-object act.bin --type data --private --label "CPS_ACTIVITY_0${n}_PS" >/dev/null
		n=$((n + 1))
	done
	"${p11[@]}" --write-object ca.crt --type cert --id 03 --label "Autorite de test" >/dev/null
	local kind id=1
	for kind in "Certificat de Signature CPS" "Certificat d'Authentification CPS"; do
		openssl req -new -newkey rsa:2048 -nodes -keyout key.pem -subj "/CN=$idnat/GN=$usual/SN=$name/OU=CPS $prof/L=$city" 2>/dev/null |
			openssl x509 -req -CA ca.crt -CAkey ca.key -CAcreateserial -days 1095 -out cert.pem \
				-extfile <(printf '1.2.250.1.71.1.2.7=DER:02:01:%02X\n' "$prof") 2>/dev/null
		"${p11[@]}" --write-object key.pem --type privkey --sensitive --usage-sign --id 0$id --label "$kind" >/dev/null
		"${p11[@]}" --write-object cert.pem --type cert --id 0$id --label "$kind" >/dev/null
		id=2
	done
	rm -f ./*.bin key.pem cert.pem
}

card "CPS3 A" 1234 810100000011 10 "$(date -d '-1 year' +%Y%m%d)" "$(date -d '+3 years' +%Y%m%d)" 01 DUPONT "JEAN PIERRE" JEAN PARIS \
	"|CABINET DU DR DUPONT|10B0000001|SA07" "|HOPITAL SAINT JEAN|30B0000002|SA01"
card "CPS3 B" 4321 810200000022 21 "$(date -d '-2 years' +%Y%m%d)" "$(date -d '+2 years' +%Y%m%d)" 02 MARTIN "CLAIRE MARIE" CLAIRE LYON \
	"A|PHARMACIE MARTIN|20B0000003|SA33" "D|PHARMACIE DU CENTRE|20B0000004|SA33"
card "CPS3 C" 1234 810300000033 10 "$(date -d '-4 years' +%Y%m%d)" "$(date -d '-1 day' +%Y%m%d)" 01 DURAND "PAUL" PAUL LILLE \
	"|CABINET DU DR DURAND|10B0000005|SA07" "|CLINIQUE DU NORD|30B0000006|SA02"

p11-kit server -s --provider "$softhsm" -n "$run/pkcs11.sock" \
	"pkcs11:token=CPS3%20A" "pkcs11:token=CPS3%20B" "pkcs11:token=CPS3%20C" > env
echo "stand-in cards served; source $run/env"
