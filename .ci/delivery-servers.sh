#!/usr/bin/env bash
# Test servers of the delivery channels, all on 127.0.0.1, data under /tmp/xdo-delivery:
#   SMTP 2525 (aiosmtpd, Maildir mail/), FTP 2121 (pyftpdlib, user xdo/xdopass, root ftp/),
#   HTTP 8085 and HTTPS 8443 (apache2: WebDAV /dav and POST sink /post with basic auth
#   xdo/xdopass, WebDAV /digest with digest auth; HTTPS certificate for localhost in run/cert.pem), CUPS 631 (IPP; queue xdotest writes to cups/out, queue xdohold is
#   disabled so its jobs stay pending), SSH/SFTP 2222 (sshd with its own config in run/sshd_config:
#   user xdosftp/xdopass, key ssh/client_rsa in authorized_keys, upload dir sftp/), IMAP 1143
#   (dovecot with its own config in run/dovecot.conf: user xdomail/xdopass, Maildir imap/Maildir).
#   Idempotent: a server already listening is kept.
set -euo pipefail
D=/tmp/xdo-delivery
if ! dpkg -s python3-aiosmtpd python3-pyftpdlib apache2 cups cups-client cups-bsd openssh-server dovecot-imapd >/dev/null 2>&1; then
  [ -n "${APT_UPDATED:-}" ] || apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq python3-aiosmtpd python3-pyftpdlib apache2 \
    cups cups-client cups-bsd openssh-server dovecot-imapd >/dev/null
fi
mkdir -p $D/mail/tmp $D/mail/new $D/mail/cur $D/ftp $D/dav $D/post $D/cups $D/davlock $D/run
chown -R www-data:www-data $D/dav $D/post $D/davlock
chmod 777 $D/cups
# the servers run in the data folder, which outlives the checkout that started them
cd $D
listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_port() { for i in $(seq 1 50); do listening $1 && return 0; sleep 0.2; done; echo "port $1 did not open" >&2; return 1; }

if ! listening 2525; then
  setsid nohup /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 -c aiosmtpd.handlers.Mailbox $D/mail \
    >$D/run/smtp.log 2>&1 < /dev/null &
fi
if ! listening 2121; then
  setsid nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2121 -w -u xdo -P xdopass -d $D/ftp \
    >$D/run/ftp.log 2>&1 < /dev/null &
fi
if ! listening 8085; then
  [ -f $D/run/cert.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout $D/run/key.pem -out $D/run/cert.pem 2>/dev/null
  htpasswd -bc $D/run/htpasswd xdo xdopass >/dev/null 2>&1
  { printf 'xdo:xdo:'; printf 'xdo:xdo:xdopass' | md5sum | cut -d' ' -f1; } > $D/run/htdigest
  cat > $D/run/post.cgi <<'CGI'
#!/bin/sh
cat > /tmp/xdo-delivery/post/"$(basename "$PATH_INFO")"
printf 'Content-Type: text/plain\r\n\r\nreceived %s\n' "$CONTENT_LENGTH"
CGI
  chmod 755 $D/run/post.cgi
  M=/usr/lib/apache2/modules
  cat > $D/run/httpd.conf <<CONF
ServerRoot /etc/apache2
ServerName localhost
Listen 127.0.0.1:8085
Listen 127.0.0.1:8443
PidFile $D/run/httpd.pid
ErrorLog $D/run/httpd-error.log
User www-data
Group www-data
LoadModule mpm_prefork_module $M/mod_mpm_prefork.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule authz_user_module $M/mod_authz_user.so
LoadModule authn_core_module $M/mod_authn_core.so
LoadModule authn_file_module $M/mod_authn_file.so
LoadModule auth_basic_module $M/mod_auth_basic.so
LoadModule auth_digest_module $M/mod_auth_digest.so
LoadModule alias_module $M/mod_alias.so
LoadModule cgi_module $M/mod_cgi.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule socache_shmcb_module $M/mod_socache_shmcb.so
LoadModule ssl_module $M/mod_ssl.so
<VirtualHost 127.0.0.1:8443>
  SSLEngine on
  SSLCertificateFile $D/run/cert.pem
  SSLCertificateKeyFile $D/run/key.pem
</VirtualHost>
DAVLockDB $D/davlock/lock
DocumentRoot $D/dav
Alias /dav $D/dav
Alias /digest $D/dav
ScriptAlias /post $D/run/post.cgi
<Directory $D/dav>
  Dav On
</Directory>
<Location /dav>
  AuthType Basic
  AuthName xdo
  AuthUserFile $D/run/htpasswd
  Require valid-user
</Location>
<Location /post>
  AuthType Basic
  AuthName xdo
  AuthUserFile $D/run/htpasswd
  Require valid-user
</Location>
<Location /digest>
  AuthType Digest
  AuthName xdo
  AuthDigestProvider file
  AuthUserFile $D/run/htdigest
  Require valid-user
</Location>
CONF
  apache2 -f $D/run/httpd.conf -k start
fi
if ! listening 631; then
  setsid nohup cupsd -f >$D/run/cupsd.log 2>&1 < /dev/null &
  wait_port 631
fi
# a backend that writes each job to the file its device URI names
cat > /usr/lib/cups/backend/xdofile <<'SH'
#!/bin/sh
[ $# -eq 0 ] && { echo 'file xdofile "Unknown" "Delivery test file"'; exit 0; }
out=${DEVICE_URI#xdofile:}
if [ -n "$6" ]; then cat "$6" > "$out"; else cat > "$out"; fi
SH
chmod 700 /usr/lib/cups/backend/xdofile
lpstat -p xdotest >/dev/null 2>&1 || lpadmin -p xdotest -E -v xdofile:$D/cups/out -m raw 2>/dev/null
if ! lpstat -p xdohold >/dev/null 2>&1; then
  lpadmin -p xdohold -E -v xdofile:$D/cups/held -m raw 2>/dev/null
  cupsdisable xdohold
fi
# SFTP: the client verifies ssh-rsa host keys and runs the group-exchange key exchanges, AES-CTR
# and HMAC-SHA1/SHA2, which OpenSSH offers by default except the ssh-rsa host key algorithm.
id xdosftp >/dev/null 2>&1 || useradd -M -d $D/sftp -s /usr/sbin/nologin xdosftp
echo 'xdosftp:xdopass' | chpasswd
mkdir -p $D/sftp $D/ssh /run/sshd
chown xdosftp $D/sftp
[ -f $D/ssh/host_rsa_key ] || ssh-keygen -q -t rsa -b 3072 -N '' -f $D/ssh/host_rsa_key
[ -f $D/ssh/client_rsa ] || ssh-keygen -q -t rsa -b 3072 -N '' -C xdosftp -f $D/ssh/client_rsa
cp $D/ssh/client_rsa.pub $D/ssh/authorized_keys
chmod 644 $D/ssh/client_rsa
if ! listening 2222; then
  cat > $D/run/sshd_config <<CONF
ListenAddress 127.0.0.1:2222
HostKey $D/ssh/host_rsa_key
HostKeyAlgorithms +ssh-rsa
PidFile $D/run/sshd.pid
AuthorizedKeysFile $D/ssh/authorized_keys
StrictModes no
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
HostbasedAuthentication yes
HostbasedUsesNameFromPacketOnly yes
IgnoreRhosts no
AllowUsers xdosftp
Subsystem sftp internal-sftp
CONF
  /usr/sbin/sshd -f $D/run/sshd_config -E $D/run/sshd.log
fi
# IMAP: the mailbox that asynchronous AS2 receipts are read from
id xdomail >/dev/null 2>&1 || useradd -M -d $D/imap -s /usr/sbin/nologin xdomail
mkdir -p $D/imap/Maildir/new $D/imap/Maildir/cur $D/imap/Maildir/tmp
chown -R xdomail $D/imap
chmod -R 777 $D/imap/Maildir
echo 'xdomail:{PLAIN}xdopass' > $D/run/dovecot.passwd
if ! listening 1143; then
  cat > $D/run/dovecot.conf <<CONF
protocols = imap
listen = 127.0.0.1
base_dir = $D/run/dovecot
log_path = $D/run/dovecot.log
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
passdb {
  driver = passwd-file
  args = $D/run/dovecot.passwd
}
userdb {
  driver = static
  args = uid=xdomail gid=xdomail home=$D/imap
}
mail_location = maildir:~/Maildir
service imap-login {
  inet_listener imap {
    address = 127.0.0.1
    port = 1143
  }
  inet_listener imaps {
    port = 0
  }
}
CONF
  dovecot -c $D/run/dovecot.conf
fi
for p in 2525 2121 8085 8443 631 2222 1143; do wait_port $p; done
