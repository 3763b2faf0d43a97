# Adapts the unpacked AAR resources (built for aapt2, API 31+) to Debian's aapt v1 and the API 29 framework-res.
use strict; use warnings; use File::Find;
my ($fwfile, $log, @dirs) = @ARGV;            # framework "type/name" list, log file, res dirs
my %fw; open my $fh, '<', $fwfile or die; while (<$fh>) { chomp; $fw{$_} = 1; } close $fh;
open my $lh, '>>', $log or die;
for my $dir (@dirs) {
  my @files; find(sub { push @files, $File::Find::name if /\.xml$/ && -f $_ }, $dir);
  my %macro;
  for my $f (grep { m{/values[^/]*/[^/]+\.xml$} } @files) {
    my $s = slurp($f); while ($s =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $macro{$1} = $2; } }
  for my $f (@files) {
    my $s = slurp($f); my $o = $s;
    if ($f =~ m{/values[^/]*/[^/]+\.xml$}) {
      $s =~ s{[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>\s*\n?}{}sg;
      $s =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      $s =~ s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      $s =~ s{<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      $s =~ s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      $s =~ s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;
      $s =~ s{(<declare-styleable\s+name="([^"]+)"[^>]*>)(.*?)(</declare-styleable>)}{
        my ($open, $sty, $body, $close) = ($1, $2, $3, $4);
        $body =~ s{\s*<attr\s+name="android:([^"]+)"\s*/>}{ $fw{"attr/$1"} ? $& : do { print $lh "$sty $1\n"; '' } }ge;
        "$open$body$close" }sge;
    }
    $s =~ s{="\@id/}{="\@+id/}g unless $f =~ m{/values[^/]*/};
    1 while $s =~ s{\@macro/([A-Za-z0-9_.]+)}{ exists $macro{$1} ? $macro{$1} : die "unknown macro $1 in $f\n" }ge;
    $s =~ s{\s+android:([A-Za-z_]+)="[^"]*"}{ $fw{"attr/$1"} ? $& : '' }ge;
    $s =~ s{\s*<item\s+name="android:([A-Za-z_]+)"[^>]*>[^<]*</item>}{ $fw{"attr/$1"} ? $& : '' }ge;
    $s =~ s{\@android:(color|dimen)/([A-Za-z0-9_.]+)}{ $fw{"$1/$2"} ? $& : ($1 eq 'color' ? '#ff808080' : '0dp') }ge;
    spew($f, $s) if $s ne $o;
  }
}
sub slurp { local $/; open my $h, '<', $_[0] or die "$_[0]: $!"; my $s = <$h>; close $h; $s }
sub spew { open my $h, '>', $_[0] or die "$_[0]: $!"; print $h $_[1]; close $h }
