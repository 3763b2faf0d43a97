# Writes R.java for every AAR package from its R.txt, with the final ids of the app's merged R.txt.
use strict; use warnings; use File::Path qw(make_path);
my ($app_rtxt, $out, @libs) = @ARGV;
my (%val, %arr);
open my $fh, '<', $app_rtxt or die;
while (<$fh>) {
  if (/^int\[\] styleable (\S+) \{ ?(.*?) ?\}$/) { $arr{$1} = $2; }
  elsif (/^int (\S+) (\S+) (\S+)$/) { $val{"$1 $2"} = $3; } }
close $fh;
my %syms;
for my $l (@libs) {
  my ($pkg, $rtxt) = split /=/, $l, 2; open my $h, '<', $rtxt or die;
  while (<$h>) { if (/^int\[\] styleable (\S+) /) { $syms{$pkg}{"[] $1"} = 1; }
                 elsif (/^int (\S+) (\S+) /) { $syms{$pkg}{"$1 $2"} = 1; } }
  close $h; }
my @skipped;
for my $pkg (sort keys %syms) {
  my %by_type;
  for my $k (sort keys %{$syms{$pkg}}) {
    my ($t, $n) = split / /, $k, 2;
    if ($t eq '[]') {
      if (!defined $arr{$n}) { push @skipped, "$pkg styleable[] $n"; next; }
      push @{$by_type{styleable}}, "public static final int[] $n = { $arr{$n} };"; next; }
    my $v = $val{"$t $n"};
    if (!defined $v && $t eq 'styleable' && $n =~ /^(.+)_android_(\w+)$/ && defined $val{"styleable $1_$2"}) {
      $v = $val{"styleable $1_$2"}; }        # android:lStar unknown to API 29: alias the app attr of the same name
    if (!defined $v) { push @skipped, "$pkg $t $n"; next; }
    push @{$by_type{$t}}, "public static final int $n = $v;"; }
  my $dir = "$out/" . ($pkg =~ s{\.}{/}gr); make_path($dir);
  open my $o, '>', "$dir/R.java" or die;
  print $o "package $pkg;\n\npublic final class R {\n  private R() {}\n";
  for my $t (sort keys %by_type) {
    print $o "  public static final class $t {\n    private $t() {}\n"; print $o "    $_\n" for @{$by_type{$t}}; print $o "  }\n"; }
  print $o "}\n"; close $o; }
open my $sk, '>', "$app_rtxt.skipped" or die; print $sk "$_\n" for @skipped; close $sk;
printf STDERR "lib-r: %d R classes; %d library symbols not in the merged resources left out (%s)\n",
  scalar(keys %syms), scalar(@skipped), "$app_rtxt.skipped" if @skipped;
