#!/usr/bin/env bash
# Starts one phone: BluetoothFlirt in a MicroEmulator window, with its own record stores, its own
# Bluetooth device on the emulated radio that all phones on this machine share, its own SMS number,
# a camera stand-in and the update server stand-in.
#   usage: ./start-phone.sh NAME NUMBER    e.g. ./start-phone.sh anna 1111 & ./start-phone.sh ben 2222
#   CAMERA_IMAGE=picture.jpg  the image the camera sees (else a plain generated frame)
#   UPDATE_JAD=file.jad       the JAD the update server publishes (else this build's own)
set -e
camera_image=${CAMERA_IMAGE:+$(realpath "$CAMERA_IMAGE")}
update_jad=$(realpath "${UPDATE_JAD:-$(dirname "$0")/src/main/resources/BluetoothFlirt.jad}")
cd "$(dirname "$0")"
name=${1:-phone}
number=${2:-1000}
radio_port=${RADIO_PORT:-8090}
update_port=${UPDATE_PORT:-8091}

if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt | head -1)" ]; then
  mvn -q -DskipTests package
fi
cp="target/classes:$(cat target/classpath.txt)"

# Starts a service that all phones share on a loopback port, unless a phone has started it already.
serve() {
  local port=$1 log=$2
  shift 2
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && return
  "$@" > "$log" 2>&1 &
  for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && return; sleep 0.2; done
}
serve "$radio_port" target/radio.log \
  java -Djava.rmi.server.hostname=localhost -cp "$cp" com.intel.bluetooth.emu.EmuServer --port "$radio_port"
serve "$update_port" target/update-server.log \
  java -cp "$cp" updateserver.UpdateServer "$update_port" "$update_jad"

# MicroEmulator's window keeps record stores under user.home (its --id comes too late for them),
# so each phone gets a home of its own.
exec java -Duser.home="$PWD/phones/$name" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$radio_port" \
  -Dsms.dir="$PWD/target/sms" -Dsms.number="$number" -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$update_port" \
  -Dsupports.video.capture=true ${camera_image:+-Dcamera.image="$camera_image"} \
  -cp "$cp" org.microemu.app.Main --id "$name" --quit --appclassloader system \
  --propertiesjad src/main/resources/BluetoothFlirt.jad firstgame.BluetoothFlirt
