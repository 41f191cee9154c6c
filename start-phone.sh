#!/usr/bin/env bash
# Starts one phone: BluetoothFlirt in a MicroEmulator window, with its own record stores, its own
# Bluetooth device on the emulated radio that all phones on this machine share, and its own SMS
# number.   usage: ./start-phone.sh NAME NUMBER    e.g. ./start-phone.sh anna 1111 & ./start-phone.sh ben 2222
set -e
cd "$(dirname "$0")"
name=${1:-phone}
number=${2:-1000}
radio_port=${RADIO_PORT:-8090}

if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt | head -1)" ]; then
  mvn -q -DskipTests package
fi
cp="target/classes:$(cat target/classpath.txt)"

# The shared radio, on loopback, unless another phone has started it already.
if ! (exec 3<>"/dev/tcp/127.0.0.1/$radio_port") 2>/dev/null; then
  java -Djava.rmi.server.hostname=localhost -cp "$cp" com.intel.bluetooth.emu.EmuServer --port "$radio_port" \
    > target/radio.log 2>&1 &
  for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$radio_port") 2>/dev/null && break; sleep 0.2; done
fi

exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort="$radio_port" \
  -Dsms.dir="$PWD/target/sms" -Dsms.number="$number" \
  -cp "$cp" org.microemu.app.Main --id "$name" --quit --appclassloader system \
  --propertiesjad src/main/resources/BluetoothFlirt.jad firstgame.BluetoothFlirt
