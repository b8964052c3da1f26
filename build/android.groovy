// Android glue for a plain Maven build, run by gmavenplus in generate-sources (test scope resolved).
// 1. unpack every AAR dependency; put its classes.jar (+ libs/*.jar) contents on the class path
//    (target/classes, or target/test-classes for test-scoped AARs)
// 2. merge AndroidManifest.xml (app + AARs), assets and res; compile res with aapt (v1) into
//    target/android/resources.ap_ and R.java for the app and every AAR package that has resources
// 3. write com/android/tools/test_config.properties for Robolectric
import groovy.xml.XmlParser
import groovy.xml.XmlUtil
import java.util.zip.ZipFile

File target = new File(project.build.directory), android = new File(target, 'android')
String frameworkRes = project.properties['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            File f = new File(dest, e.name); f.parentFile.mkdirs()
            f.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

// 1. AARs
List<File> aars = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    File d = new File(target, "aar/${a.groupId}_${a.artifactId}-${a.version}")
    if (!d.exists()) unzip(a.file, d)
    File out = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    List<File> jars = [new File(d, 'classes.jar')] + (new File(d, 'libs').listFiles() ?: new File[0]).toList()
    jars.findAll { it.name.endsWith('.jar') && it.exists() }.each { unzip(it, out) }
    aars << d
}

// 2a. manifest: app manifest + <application> children / permissions of each AAR (same name = merged)
def parse = { File f -> new XmlParser(false, false).parse(f) }
def app = parse(new File(project.basedir, 'src/main/AndroidManifest.xml'))
String pkg = app.@package ?: project.properties['android.namespace']
app.@package = pkg
app.attributes()['xmlns:tools'] = 'http://schemas.android.com/tools'
def application = app.application[0] ?: app.appendNode('application')
def mergeInto = { parent, node ->
    node.attributes().keySet().removeAll { it.toString().startsWith('tools:') }
    def same = parent.children().find { it.name() == node.name() && it.@'android:name' == node.@'android:name' }
    if (same == null) parent.append(node) else node.children().each { c -> if (!same.children().any { it.toString() == c.toString() }) same.append(c) }
}
aars.each { d ->
    def m = parse(new File(d, 'AndroidManifest.xml'))
    m.children().findAll { it.name() != 'uses-sdk' && it.name() != 'application' }.each { mergeInto(app, it) }
    m.application.each { la -> la.children().each { mergeInto(application, it) } }
}
android.mkdirs()
File manifest = new File(android, 'AndroidManifest.xml')
manifest.text = XmlUtil.serialize(app).replace('${applicationId}', pkg)

// 2b. assets: AARs' assets, then the app's (app wins)
File assets = new File(android, 'assets'); assets.mkdirs()
(aars.collect { new File(it, 'assets') } + [new File(project.basedir, 'src/main/assets')]).findAll { it.isDirectory() }.each { src ->
    src.eachFileRecurse { f -> if (f.isFile()) { File t = new File(assets, src.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs(); t.bytes = f.bytes } }
}
// Tesseract's language data for the app's assets (tessdata/*.traineddata): Debian's tesseract-ocr-{eng,fra,ara}
File tessdata = new File('/usr/share/tesseract-ocr').listFiles()?.collect { new File(it, 'tessdata') }?.find { it.isDirectory() }
['eng', 'fra', 'ara'].each { l ->
    File f = new File(tessdata, "${l}.traineddata"), t = new File(assets, "tessdata/${l}.traineddata")
    if (f.isFile() && t.length() != f.length()) { t.parentFile.mkdirs(); t.bytes = f.bytes }
}

// 2c. aapt: app res first (wins), then each AAR's res as overlay; R for the app + every AAR package with resources
List<File> libRes = aars.findAll { new File(it, 'R.txt').size() > 0 && new File(it, 'res').isDirectory() }
List<String> extra = libRes.collect { parse(new File(it, 'AndroidManifest.xml')).@package }.unique() - pkg
File gen = new File(target, 'generated-sources/r'); gen.mkdirs()
File apk = new File(android, 'resources.ap_')
List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path, '-I', frameworkRes,
                    '-A', assets.path, '-J', gen.path, '-F', apk.path]
if (extra) cmd += ['--extra-packages', extra.join(':')]
// Res dirs are copied to target/android/res/* and rewritten for aapt v1 + the API 29 framework-res.apk:
// aapt2's <id name="x"/> becomes <item type="id" name="x"/>; android:X attributes that framework-res
// does not define (e.g. lStar, API 31) are dropped from declare-styleables, styles and XML files.
Set<String> fwAttrs = ['aapt', 'dump', 'resources', frameworkRes].execute().text.readLines()
    .findResults { (it =~ /spec resource 0x\w+ android:attr\/(\w+):/).with { m -> m.find() ? m.group(1) : null } } as Set
def fix = { String x ->
    x = x.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    x = x.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> n in fwAttrs ? all : '' }
    x = x.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n -> n in fwAttrs ? all : '' }
    x.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> n in fwAttrs || n == 'name' ? all : '' }
}
List<File> resDirs = ([new File(project.basedir, 'src/main/res')] + libRes.collect { new File(it, 'res') }).findAll { it.isDirectory() }
resDirs.eachWithIndex { File src, int i ->
    File dst = new File(android, "res/${i}"); dst.deleteDir()
    src.eachFileRecurse { f ->
        if (!f.isFile()) return
        File t = new File(dst, src.toPath().relativize(f.toPath()).toString()); t.parentFile.mkdirs()
        if (f.name.endsWith('.xml')) t.setText(fix(f.getText('UTF-8')), 'UTF-8') else t.bytes = f.bytes
    }
    cmd += ['-S', dst.path]
}
def p = cmd.execute(); def err = new StringBuffer(); p.consumeProcessErrorStream(err); p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n${err}\ncommand: ${cmd.join(' ')}")
// an R.java committed under a source root (fixed ids, kept by res/values/public.xml) wins over the generated one
gen.eachFileRecurse { f -> if (project.compileSourceRoots.any { new File(it, gen.toPath().relativize(f.toPath()).toString()).isFile() }) f.delete() }
project.addCompileSourceRoot(gen.path)

// stand-ins (stubs/): Tesseract in the app's compile, the PdfRenderer shadow in the tests'
project.addCompileSourceRoot(new File(project.basedir, 'stubs/tesseract').path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs/pdfrenderer').path)

// 3. Robolectric: where the merged manifest, assets and resource APK are
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_merged_assets=${assets.path}
android_resource_apk=${apk.path}
android_custom_package=${pkg}
"""
log.info("android: ${aars.size()} AARs, R for ${pkg} + ${extra.size()} library packages, ${apk}")

