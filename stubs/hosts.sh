#!/usr/bin/env bash
# Installs and starts what the service needs on this machine, all on 127.0.0.1:
#   Redis (Debian's redis-server) on 6379, the FastDFS stand-in (stubs/FastdfsServer.java) on 22122,
#   S3Proxy (stubs/s3proxy, stand-in for MinIO and Aliyun OSS) on 9001, with stubs/OssRelay.java on 9000 for the OSS SDK,
#   LibreOffice (Debian's packages) listening on 8100 for office.method other than local.
# Usage: bash stubs/hosts.sh install start   |   bash stubs/hosts.sh stop
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target

wait_port() {
	for _ in $(seq 1 120); do
		(echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
		sleep 0.5
	done
	echo "port $1 did not open" >&2
	return 1
}

for step in "$@"; do
	case "$step" in
	install)
		if ! command -v redis-server > /dev/null || ! command -v soffice > /dev/null; then
			apt-get update -qq
			DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server libreoffice-writer-nogui libreoffice-calc-nogui libreoffice-impress-nogui > /dev/null
		fi
		mvn -q -B -f stubs/s3proxy/pom.xml dependency:build-classpath -Dmdep.outputFile=target/s3proxy.classpath
		;;
	start)
		redis-cli -h 127.0.0.1 ping > /dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes > /dev/null
		(echo > /dev/tcp/127.0.0.1/22122) 2>/dev/null || nohup java stubs/FastdfsServer.java 22122 target/fastdfs > target/fastdfs.log 2>&1 &
		(echo > /dev/tcp/127.0.0.1/9000) 2>/dev/null || nohup java stubs/OssRelay.java 9000 http://127.0.0.1:9001 > target/oss-relay.log 2>&1 &
		(echo > /dev/tcp/127.0.0.1/9001) 2>/dev/null || nohup java -Dlogback.configurationFile=stubs/s3proxy/logback.xml \
			-cp "$(cat stubs/s3proxy/target/s3proxy.classpath)" org.gaul.s3proxy.Main --properties stubs/s3proxy/s3proxy.properties > target/s3proxy.log 2>&1 &
		(echo > /dev/tcp/127.0.0.1/8100) 2>/dev/null || nohup soffice --headless --invisible --nologo --norestore "-env:UserInstallation=file://$PWD/target/soffice-profile" \
			--accept="socket,host=127.0.0.1,port=8100;urp;" > target/soffice.log 2>&1 &
		wait_port 6379 && wait_port 22122 && wait_port 9000 && wait_port 9001 && wait_port 8100
		;;
	stop)
		pkill -f FastdfsServer || true
		pkill -f org.gaul.s3proxy.Main || true
		pkill -f OssRelay || true
		pkill -f 'port=8100;urp' || true
		redis-cli -h 127.0.0.1 shutdown nosave > /dev/null 2>&1 || true
		;;
	esac
done
